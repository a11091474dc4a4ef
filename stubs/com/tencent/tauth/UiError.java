package com.tencent.tauth;

/**
 * Stand-in for the QQ open SDK's error report, which no registry serves. The stand-in SDK never
 * makes one.
 */
public class UiError {
}
