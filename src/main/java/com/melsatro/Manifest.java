package com.melsatro;

public final class Manifest {

    //This class defines inner classes for each permission declared in your manifest. Inside, it defines the String constant needed for permission checking.

    public static final class permission{

        /**
         * Permission checks compare this exact string.
         */
        public static final String C2D_MESSAGE = "com.musicplayer.new.permission.C2D_MESSAGE";

    }

}
