package com.brivorix.miao.addMiaoService;

public interface AfterGetSoundUrlAction {
    /**
     * Gets the local sound file path, or null when no sound file id was found.
     */
    public void onGetSoundUrl(String path);
}
