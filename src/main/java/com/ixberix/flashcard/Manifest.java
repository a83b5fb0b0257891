/*
 * Holds the app's custom permission name as a nested string constant.
 */
package com.ixberix.flashcard;

public final class Manifest { 
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.ixberix.flashcard.permission.JPUSH_MESSAGE";
    }
}
