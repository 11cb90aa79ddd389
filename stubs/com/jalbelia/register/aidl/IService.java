/*
 * Stand-in for the interface of the separate sign-in app (com.jalbelia.register) that
 * BindAccountService binds. Its wire format is that app's own and is not known here, so only a
 * binder that holds an IService in this process is understood; any other gives no service, as when
 * the sign-in app is not installed. It makes no account of its own.
 */
package com.jalbelia.register.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IService extends IInterface {
	String DESCRIPTOR = "com.jalbelia.register.aidl.IService";

	UserData getUserData() throws RemoteException;

	abstract class Stub {
		public static IService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			// A remote binder gives null here, where generated AIDL code wraps it in a proxy.
			return local instanceof IService ? (IService) local : null;
		}
	}
}
