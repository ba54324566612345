package com.volcengine.cloudgame.cgengine;

/**
 * Receives the results of user data transfers.
 */
public interface IUserDataResultHandle {
}
