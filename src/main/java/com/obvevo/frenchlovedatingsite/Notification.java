/*
 * One notification: text, click fields and creation time.
 */
package com.obvevo.frenchlovedatingsite;

public class Notification {
    public String Text;
    public String ClickType;
    public String ClickValue;
    public String CreatedAt;
}
