package com.brivorix.miao;

/**
 * Constant names are stored in the mark file, so renaming one makes existing files read as a first
 * start.
 */
public enum StartMarkEnum {
    // 首次启动
    FristTimeStart,
    // 非首次启动，但也非登录方式启动
    NotLogin,
    // 登录方式启动
    Login
}
