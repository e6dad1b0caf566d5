/*
 * Stand-in for the callback type of the printer service built into Sunmi terminals, which is the
 * device's and no part of this project. SunmiBridge only passes null for it.
 */
package woyou.aidlservice.jiuiv5;

import android.os.IInterface;

public interface ICallback extends IInterface {
}
