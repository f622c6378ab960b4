/* Stand-in for the Umeng update service's answer (see UmengUpdateAgent); it never has one here. */
package com.umeng.update;

public class UpdateResponse {
}
