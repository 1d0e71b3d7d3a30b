/*
 * Kind of player; STREAM is its only constant.
 */
package com.nordadex.dugem;

public enum PlayerType {
    STREAM
}
