package com.cyvarel.loginpaysdk.utils;

/**
 * The same log as LogUtil, under the name part of the SDK uses.
 */
public class LogUtils extends LogUtil {
}
