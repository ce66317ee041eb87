package com.brivorix.miao.addMiaoService;

public interface AfterGetSoundUrlAction {
    /**
     * Gets the local sound file path, or null when no sound URL was found or writing the file failed.
     */
    public void onGetSoundUrl(String path);
}
