package com.quabevel.core.assistantai.core.bedrock;

/** An AWS region and the code that prefixes cross-region inference profiles there (us, eu, ap, ...). */
public record AwsRegion(String id, String name, String sourceRegionCode) {
}
