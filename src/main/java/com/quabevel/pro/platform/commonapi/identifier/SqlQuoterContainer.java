/*
 * An immutable pair: Lombok's @Value makes both fields private and final, with getters, equality
 * and an all-fields constructor.
 */
package com.quabevel.pro.platform.commonapi.identifier;

import lombok.Value;

/**
 * The quoter for names typed by users together with the quoter of the connection the names are used on.
 */
@Value
public class SqlQuoterContainer {
    SqlQuoter userInputSqlQuoter;
    SqlQuoter platformSqlQuoter;
}
