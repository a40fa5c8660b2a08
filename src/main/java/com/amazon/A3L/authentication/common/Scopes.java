package com.amazon.A3L.authentication.common;

/** Scope names for use with sign in. */
public final class Scopes {

        public static final String EMAIL = "email";

        public static final String PROFILE = "profile";


        /**
         * Always requested by GoogleSignInOptionsHelper, even when no other scopes are given.
         */
        public static final String OPENID = "openid";
}
