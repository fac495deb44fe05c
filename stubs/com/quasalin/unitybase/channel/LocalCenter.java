// Stand-in for the game's channel class, which the game names in ccgame_iCenter and which wraps a
// store's sign-in, ads and billing; none of those services is reached here. It signs in a local
// guest, shows no ad, and its purchase always answers unpaid.
package com.quasalin.unitybase.channel;

import com.quasalin.unitybase.callback.IAndroidCallback;
import com.quasalin.unitybase.core.ICenter;

public class LocalCenter extends ICenter {

    @Override
    public void login(String strLoginInfo, IAndroidCallback callback) {
        callback.onResult(1, userToJson("guest", "Guest"));
    }

    @Override
    public void logout(String strLoginInfo, IAndroidCallback callback) {
        callback.onResult(1, "logout");
    }

    @Override
    public void openAd(String strGameData, IAndroidCallback callback) {
        callback.onResult(2, "no ad");
    }

    @Override
    public void purchase(String strProductId, String strProductName, String strProDesc, int userPay,
                         String strGameData, String strUserData, IAndroidCallback callback) {
        callback.onResult(2, "unpaid:" + strProductId);
    }

    @Override
    public void verifyIdCard(IAndroidCallback callback) {
        callback.onResult(1, getUserAdult(-1));
    }

    @Override
    public boolean hasExitGame() {
        return false;
    }

    @Override
    public void exitGame() {
        log("LocalCenter exitGame");
    }
}
