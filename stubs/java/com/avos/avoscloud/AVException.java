// Stand-in for the AVOS Cloud (LeanCloud) SDK's com.avos.avoscloud.AVException (not served by any
// registry).
package com.avos.avoscloud;

public class AVException extends Exception {
}
