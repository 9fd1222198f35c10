// Stand-in for the Facebook Android SDK 3.x (com.facebook.TokenCachingStrategy). The app only passes
// null where one is asked for, so the stand-in keeps no token cache and this type has no members.
package com.facebook;

/** Where a Session would cache its token between runs; the stand-in caches nothing. */
public abstract class TokenCachingStrategy {
}
