package com.bytedance.cloudplay.bytemsgsdk.api;

public class Constant {

    /**
     * The ends a message goes between; desc is the name on the wire.
     */
    public enum Role {
        CLIENT("client"),
        SYSTEM("system"),
        GAME("game");

        /**
         * who() matches this exactly and case-sensitively.
         */
        public final String desc;

        Role(String desc) {
            this.desc = desc;
        }

        /**
         * Returns null for a name no role has.
         */
        public static Role who(String desc) {
            // A null or unknown desc gives null rather than throwing.
            for (Role role : values()) {
                if (role.desc.equals(desc)) {
                    return role;
                }
            }
            return null;
        }
    }
}
