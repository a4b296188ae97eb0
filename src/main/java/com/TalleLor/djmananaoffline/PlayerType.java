/*
 * Names how episodes are played; streaming is the only choice.
 */
package com.TalleLor.djmananaoffline;

/**
 * How podcast episodes are played; the PLAYER_TYPE extra carries the ordinal.
 */
public enum PlayerType {
    STREAM
}
