package com.dallalia.tubeplayer;

import android.graphics.Bitmap;

interface Iplayersrv {
    long getAudioId();
    boolean isPlaying();
    String getPath();
    boolean isFromYoutube();
    double getDuration();
    Bitmap getFileBitmap();
    int getAudioSessionId();
    void setTempo(float value);
    void setPitchSemiTones(float value);
    void setRate(float value);
    void stopPlay();
    double getPosition();
    long getPositionByte();
    void seek(long pos);
    float getTempo();
    float getPitchSemiTones();
    float getRate();
    String getYoutubeTitle();
    long getBufferingPercent();
    void reassociateview();
    void addSongToPlaylist(String pTitle, String pDuration, String pUrl, String pArtistName, String pArtistId, String pThumb, String pAlbum);
    void launchPlaylist();
    void resetPlaylist();
    void setEaqualizerBandLevel(int band, int bandlevel);
    void setMaxBandEqualizer(int bandCount);
    void playNext();
    void playPrevious();
    void setEqPresetIndex(int index);
    int getPresetIndex();
    void removeFromCurrentPlaylist(int idToDelete);
    void playSongFromPlaylist(int idToPlay);
    void playLastSongInPlaylist();
    void cleanBass();
    int getCurrentPlayState();
    void clearPlaylist();
    void togglePause();
    boolean getPauseStatus();
    float getVolumeBoosterLevel();
    void setVolumeBoosterLevel(float inValue);
}
