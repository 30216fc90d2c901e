/*
 * Keeps the signed-in account's uid, name and picture in preferences through PreferencesManager,
 * so every caller of this singleton sees the same state. login writes the three keys and logout
 * clears them. The getters read them back with empty-string defaults. Whether a user is logged in
 * depends only on the uid key.
 */
package com.cylalia.fantasy.app.manager;

import android.text.TextUtils;

import com.cylalia.fantasy.app.PreferencesManager;
import com.cylalia.fantasy.app.bean.Account;

public class AccountManager {
    private static AccountManager mInstance;

    public static synchronized AccountManager getInstance() {
        if (mInstance == null) {
            mInstance = new AccountManager();
        }
        return mInstance;
    }


    /**
     * A null account writes nothing, so any previously stored account stays logged in.
     */
    public void login(Account account) {
        if (account != null) {
            PreferencesManager.getInstance().setString("account_uid", account.uid);
            PreferencesManager.getInstance().setString("account_name", account.name);
            PreferencesManager.getInstance().setString("account_pic", account.pic);
        }
    }

    public void logout() {
        PreferencesManager.getInstance().clear("account_uid");
        PreferencesManager.getInstance().clear("account_name");
        PreferencesManager.getInstance().clear("account_pic");
    }

    public boolean isLogin() {
        // The default is null, so a missing key and a stored empty uid both count as logged out.
        String userId = PreferencesManager.getInstance().getString("account_uid", null);
        return !TextUtils.isEmpty(userId);
    }

    public String getUserName() {
        return PreferencesManager.getInstance().getString("account_name", "");
    }

    public String getUserPic() {
        return PreferencesManager.getInstance().getString("account_pic", "");
    }

    public String getUserId() {
        return PreferencesManager.getInstance().getString("account_uid", "");
    }

}
