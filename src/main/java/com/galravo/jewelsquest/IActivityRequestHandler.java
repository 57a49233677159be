/*
 * Declares the services the game asks of its host platform: ads, rating and app links, achievement
 * boards, score, win and failure reporting, level-update lookup, and Facebook login, posting and
 * friend-score queries. Game code calls these without knowing how each platform carries them out.
 */
package com.galravo.jewelsquest;

public interface IActivityRequestHandler {
	public void showAds(boolean show);
    public void showRateDialog();
    public void showAchivementBoard();
    public void submitScore(int level, int score, boolean isWin, int stars);
    public void showOkDialog(IConfirmHandler confirmHandler, int messageId);
    public void submitFail(int level, int remainMove);
    public String readUpdateLevel(int level);
    public void unlockAchivePlayer(int achive);
    public void unlockAchiveSwap(int achive);
    public void increaseKillMonter();
    public void increaseCollect();
    public void moreApp();
    public void gotoApp();
    public void postOnFacebook(int level, int score, int stars, int points);
    public boolean isFacebookLogin();
    public boolean onFacebookLogin();
    public void getFriendBestScore(int level);
    public void getListFriendLastLevel();
    public void submitAllScore();
    public void showStartApp();
    public void increaseAchiveMagicJewels();
    public void submitWin(int level, int levelPoint, int achiveStar, int sumAchiveStar);
}
