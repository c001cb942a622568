/*
 * Package-wide static ints; NOTIFICATION_ID keys the single ongoing notification.
 */
package nightmode;

class GlobalConst {
    public static int NOTIFICATION_ID = 120;
    static int houron=19,houroff=7;
    static int minuteon=0,minuteoff=0;

    static int hourmanuallyoff=0,minutemanuallyoff=0;


}
