/*
 * Creates an entitlements plist whose application-identifier and single keychain access group are
 * the same combined identifier.
 */
package com.adobe.air.ipa;

import com.adobe.air.Plist;

public class EntitlementsPlist extends Plist
{
    /**
     * The application identifier is the profile's prefix and the app id joined by a dot, or the
     * app id alone when there is no prefix.
     */
    public static EntitlementsPlist newTemplate(String appIdentifierPrefix, String appId)
    {
        String applicationIdentifier = appIdentifierPrefix.isEmpty() ? appId : appIdentifierPrefix + "." + appId;

        EntitlementsPlist plist = new EntitlementsPlist();
        DictionaryNode dict = plist.getRootDictionary();
        dict.putString("application-identifier", applicationIdentifier);
        dict.putArray("keychain-access-groups").addString(applicationIdentifier);
        return plist;
    }
}
