/*
 * Offers one user action per constant of an enum type by building action parameters from each
 * constant for EnumEventBase. Each action is a Default action that uses the constant's name as its
 * id, description and display name. The actions allow no uploads and have no data format. The
 * title, enum class and timeout pass straight to the base class.
 */
package nl.zendefen.mms.events.enums;

import nl.zendefen.mms.core.IActionParameters;
import nl.zendefen.mms.core.protocol.enums.ActionDataFormat;
import nl.zendefen.mms.core.protocol.enums.ActionType;

/**
 * Event implementation that uses the member names of an Enum as identifiers for the actions
 * available to the end-user. No upload extensions are allowed.
 */
public class EnumEvent<TEnum extends Enum<TEnum>> extends EnumEventBase<TEnum> {
    @Override
    protected IActionParameters getParametersForMember(final TEnum member) {
        // A constant named YES gives an action with id, description and display name all "YES".
        final String strVal = member.name();

        return new IActionParameters() {
            @Override
            public String getId() {
                return member.name();
            }

            @Override
            public ActionType getType() {
                return ActionType.Default;
            }

            @Override
            public String[] getAllowedUploadExtensions() {
                // An empty array rather than null means no upload extensions are allowed.
                return new String[0];
            }

            @Override
            public String getDescription() {
                return strVal;
            }

            @Override
            public String getDisplayName() {
                return strVal;
            }

            @Override
            public ActionDataFormat getFormat() {
                // A null format means the action carries no data format.
                return null;
            }

            @Override
            public boolean getShouldConfirm() {
                return false;
            }
        };
    }

    public EnumEvent(String title, Class<TEnum> cls, long timeoutMS) {
        super(title, cls, timeoutMS);
    }
}
