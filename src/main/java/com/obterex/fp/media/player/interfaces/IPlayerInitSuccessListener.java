/*
 * Hands a caller both the new engine and the PlayerModel it was set up from.
 */
package com.obterex.fp.media.player.interfaces;

import com.obterex.fp.media.player.model.PlayerModel;

/**
 * Told when a player has been set up for a video, before it prepares.
 */
public interface IPlayerInitSuccessListener {

    void onPlayerInitSuccess(IMediaPlayer player, PlayerModel model);
}
