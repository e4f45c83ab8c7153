package platforms.netezza;

import com.quabevel.pro.platform.commonapi.RootEntityCategory;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;

/**
 * The Netezza object levels: a database holds schemas. SYSTEM is the database every server has.
 */
public final class NetezzaPlatformInfo {
    public static final RootEntityCategory ROOT_ENTITY_CATEGORY = RootEntityCategory.DATABASE;
    public static final RootEntityCategory NEXT_TO_ROOT_ENTITY_CATEGORY =
            new RootEntityCategory(EntityCategory.SCHEMAS, "schema");
    public static final DbObjectName DEFAULT_DATABASE_ENTITY_NAME = new DbObjectName("SYSTEM");

    private NetezzaPlatformInfo() {
    }
}
