/*
 * Holds server-side properties, currently only the database product name, as an immutable value
 * built through a nested builder.
 */
package com.quabevel.pro.platform.foundry.core.model.property;

import java.beans.ConstructorProperties;

public class FoundryServerProperties {
    private final String databaseProductName;

    /**
     * The annotation names the constructor parameter so bean-aware tools can map a
     * "databaseProductName" property onto it.
     */
    @ConstructorProperties("databaseProductName")
    FoundryServerProperties(final String databaseProductName) {
        this.databaseProductName = databaseProductName;
    }


    public static FoundryServerPropertiesBuilder builder() {
        return new FoundryServerPropertiesBuilder();
    }



    public String getDatabaseProductName() {
        return databaseProductName;
    }


    /**
     * Mutable builder; each build call creates a new instance from the value set so far, which is
     * null if the setter was never called.
     */
    public static class FoundryServerPropertiesBuilder {
        private String databaseProductName;

        FoundryServerPropertiesBuilder() {
        }

        /**
         * Returns the same builder so calls can be chained.
         */
        public FoundryServerPropertiesBuilder withDatabaseProductName(final String databaseProductName) {
            this.databaseProductName = databaseProductName;


            return this;
        }

        public FoundryServerProperties build() {
            return new FoundryServerProperties(databaseProductName);
        }

        @Override
        public String toString() {

            return ("FoundryServerProperties.FoundryServerPropertiesBuilder(databaseProductName="
                    + this.databaseProductName) + ")";
        }
    }
}
