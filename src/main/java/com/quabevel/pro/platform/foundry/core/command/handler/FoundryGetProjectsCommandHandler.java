package com.quabevel.pro.platform.foundry.core.command.handler;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.platform.api.infrastructure.MetadataReaderContext;
import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.MetadataReaderCall;
import com.quabevel.pro.platform.commonapi.command.handler.CommandExecutionContext;
import com.quabevel.pro.platform.commonapi.command.handler.CommandHandler;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectNameUtil;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.foundry.core.FoundryPlatformInstance;
import com.quabevel.pro.platform.foundry.core.identifier.FoundrySqlQuoter;
import com.quabevel.pro.platform.foundry.core.model.FoundrySpace;
import com.quabevel.pro.platform.foundry.infrastructure.reader.FoundryNamespaceReader;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Lists the Project names of one Space via
 * {@link com.quabevel.pro.platform.foundry.infrastructure.reader.FoundryNamespaceReader#readProjectsForSpace}.
 * <p>
 * Which Space applies is resolved in precedence order:
 * <ol>
 *   <li>the selected Space, if not blank;</li>
 *   <li>else, when exactly one Space is reachable, that one;</li>
 *   <li>else, when several Spaces are reachable, an error, since a project
 *       name alone does not identify its Space;</li>
 *   <li>otherwise an empty list.</li>
 * </ol>
 */
public class FoundryGetProjectsCommandHandler implements CommandHandler {
    @Override
    public Object execute(CommandExecutionContext context) {
        final MetadataReaderContext readerContext = new MetadataReaderContext(context.getProvider(), null, MetadataReaderCall.DROPDOWN);
        final var platformInstance = (FoundryPlatformInstance) context.getPlatformInstance();

        // Null means no Space is reachable. Several Spaces with none selected throws inside
        // resolveSpaceFqn instead.
        final DbObjectFqn spaceFqn = resolveSpaceFqn(platformInstance, readerContext);
        if (spaceFqn == null) {
            return List.of();
        }

        // Only names are returned. Callers get plain strings, not the project objects.
        return FoundryNamespaceReader.readProjectsForSpace(spaceFqn, readerContext)
                .stream()
                .map(DbObject::getName)
                .toList();
    }

    /**
     * Resolves the Space to list projects for.
     *
     * @return the selected or only Space FQN, or {@code null} when no Space
     *         is reachable; the caller then returns an empty list.
     * @throws QuabevelRuntimeException when several Spaces are reachable and
     *         none is selected
     */
    @Nullable
    private static DbObjectFqn resolveSpaceFqn(FoundryPlatformInstance platformInstance, MetadataReaderContext readerContext) {
        final SqlQuoter quoter = readerContext.getQuoter();

        // An empty Optional and a blank string both count as no selection and fall through to
        // reading the Spaces.
        final String selectedSpace = platformInstance.getSelectedSpace()
                .filter(space -> !CommonStringUtils.isBlank(space))
                .orElse(null);
        if (selectedSpace != null) {
            // A selected Space may arrive quoted. It is unquoted before being parsed with the
            // reader's quoter into a name.
            return FoundrySpace.fqn(DbObjectNameUtil.readDbObjectName(FoundrySqlQuoter.unquoteFoundryIdentifierIfQuoted(selectedSpace), quoter));
        }

        final List<FoundrySpace> spaces = FoundryNamespaceReader.readSpaces(readerContext);
        // With a single reachable Space, it is used without requiring a selection.
        if (spaces.size() == 1) {
            return spaces.get(0).getFqn();
        }
        // Several Spaces with none selected is an error rather than a guess, since a project name
        // alone cannot tell them apart.
        if (spaces.size() > 1) {
            throw new QuabevelRuntimeException("Select a Space to list its Projects. This enrollment has more than one Space,"
                    + " and a project name alone does not identify which Space it belongs to.");
        }
        // Reached only when no Space is reachable; execute then returns an empty list.
        return null;
    }
}
