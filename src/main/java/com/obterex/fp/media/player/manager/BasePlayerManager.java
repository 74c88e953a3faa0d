/*
 * Holds the optional init-success listener for player managers. Subclasses call initSuccess after
 * building the engine for a video.
 */
package com.obterex.fp.media.player.manager;

import com.obterex.fp.media.player.interfaces.IPlayerInitSuccessListener;
import com.obterex.fp.media.player.interfaces.IPlayerManager;
import com.obterex.fp.media.player.model.PlayerModel;

/**
 * Tells the init-success listener when the manager has set up a player for a video.
 */
public abstract class BasePlayerManager implements IPlayerManager {

    /**
     * Null means nobody is told; initSuccess checks for it.
     */
    protected IPlayerInitSuccessListener mPlayerInitSuccessListener;

    public void setPlayerInitSuccessListener(IPlayerInitSuccessListener listener) {
        mPlayerInitSuccessListener = listener;
    }

    /**
     * Passes getMediaPlayer() as it is at the moment of the call, so subclasses must call this
     * only after the engine is built.
     */
    protected void initSuccess(PlayerModel model) {
        if (mPlayerInitSuccessListener != null) {
            mPlayerInitSuccessListener.onPlayerInitSuccess(getMediaPlayer(), model);
        }
    }
}
