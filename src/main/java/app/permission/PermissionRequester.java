package app.permission;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.content.Context;

import c.k.a.a_2;
import c.k.a.b_2;
import c.k.a.g_2;

import java.util.List;

public class PermissionRequester {

     public static g_2 rationaleHandler;
     public static PermissionDeniedHandler deniedHandler;
     /**
      * Static, so denials accumulate across requestPermissions calls until reset to zero.
      */
     public static int requestCount;

     public static int getRequestCount() {
          return requestCount;
     }

     public static int setRequestCount(int requestCount) {
          PermissionRequester.requestCount = requestCount;
          return requestCount;
     }

     /**
      * Returns the value before incrementing; callers here ignore the result and read
      * getRequestCount instead.
      */
     public static int incrementRequestCount() {
          return requestCount++;
     }

     public static PermissionDeniedHandler getDeniedHandler() {
          return deniedHandler;
     }

     public static PermissionDeniedHandler setDeniedHandler(PermissionDeniedHandler deniedHandler) {
          PermissionRequester.deniedHandler = deniedHandler;
          return deniedHandler;
     }


     public static int checkPermission(final Context context, String permission) {
          if (b.i.e.a_2.a(context, permission) != PERMISSION_GRANTED) {
               return PERMISSION_DENIED;
          }
          return PERMISSION_GRANTED;
     }

     public static void requestPermissions(final Context context, final PermissionCallback callback, String... _permissions) {
          // Each call replaces both handlers, so only the newest request's dialogs are reachable
          // from here.
          if (rationaleHandler != null) {
               rationaleHandler = null;
          }
          if (deniedHandler != null) {
               deniedHandler = null;
          }
          rationaleHandler = new PermissionRationaleHandler();
          b_2.d(context)
                  .d(_permissions)
                  .b(rationaleHandler)
                  .e(new a_2() {
                       @Override
                       public void a(List<String> deniedPermissions) {
                            // The denied handler is cleared only when a callback was supplied.
                            if (callback != null && getDeniedHandler() != null) {
                                 setDeniedHandler(null);
                            }
                            if (callback != null) {
                                 callback.onCanceled();
                            }
                       }
                  })
                  .f(new a_2() {
                       @Override
                       public void a(List<String> deniedPermissions) {
                            // An empty list leaves this false, so no callback runs.
                            boolean isOK = false;
                            // Stops at the first permission that still checks as not granted;
                            // later ones are not examined.
                            for (String permission : deniedPermissions) {
                                 int status = checkPermission(context, permission);
                                 if (status != PERMISSION_GRANTED) {
                                      // The count reaches 3 on the third failed check; only then,
                                      // and only if b_2.a also holds, is the dialog shown and the
                                      // count reset.
                                      incrementRequestCount();
                                      // after repeated denials, point the user to the settings screen
                                      if (getRequestCount() > 2
                                              && b_2.a(context, deniedPermissions)) {
                                           setRequestCount(0);
                                           setDeniedHandler(new PermissionDeniedHandler(context,
                                                   new PermissionDeniedHandler.DeniedCallback() {
                                                 @Override
                                                 public void onDenied() {
                                                      if (callback != null) {
                                                           callback.onGranted();
                                                      }
                                                 }
                                            }));
                                           getDeniedHandler().showPermanentlyDenied(deniedPermissions);
                                           isOK = false;
                                      } else {
                                           if (callback != null) {
                                                callback.onDenied(PERMISSION_DENIED);
                                           }
                                           isOK = false;
                                      }
                                      break;
                                 } else {
                                      isOK = true;
                                 }
                            }
                            // Reached only when every listed permission now checks as granted; the
                            // result goes through onDenied with PERMISSION_GRANTED.
                            if (isOK) {
                                 if (getDeniedHandler() != null) {
                                      setDeniedHandler(null);
                                 }    
                                 if (callback != null) {
                                      callback.onDenied(PERMISSION_GRANTED);
                                 }    
                            }
                       }
                  }).start();
     }

     public static interface PermissionCallback {
          public void onGranted();

          public void onDenied(int result);

          public void onCanceled();
     }
}
