/*
 * Runs runtime permission requests through an activity's result registry, adding a rationale
 * dialog and, once denials persist, a settings dialog. requestPermissions wires a rationale
 * handler and two actions into request, which registers a one-shot launcher, asks for a rationale
 * when the system wants one, launches the system dialog and routes the result to one action. The
 * handlers and the counter are static, so every request in the process shares them and the count
 * carries over from one request to the next. The context must be a ComponentActivity, since
 * request casts it.
 */
package app.permission;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class PermissionRequester {

     public static Rationale rationaleHandler;
     public static PermissionDeniedHandler deniedHandler;
     /**
      * Counts failed checks across all calls and is reset only when the settings dialog is shown.
      */
     public static int requestCount;
     /**
      * Numbers each request's key in the activity's result registry, so a request made from inside
      * another's callback gets its own result.
      */
     public static int requestKeys;

     public static int getRequestCount() {
          return requestCount;
     }

     public static int setRequestCount(int requestCount) {
          PermissionRequester.requestCount = requestCount;
          return requestCount;
     }

     public static int incrementRequestCount() {
          // Post-increment returns the count from before the add; the callers here ignore it.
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
          if (ContextCompat.checkSelfPermission(context, permission) != PERMISSION_GRANTED) {
               return PERMISSION_DENIED;
          }
          return PERMISSION_GRANTED;
     }

     public static void requestPermissions(final Context context, final PermissionCallback callback, String... _permissions) {
          // Both handlers are dropped so nothing from an earlier request survives, then a fresh
          // rationale handler is installed.
          if (rationaleHandler != null) {
               rationaleHandler = null;
          }
          if (deniedHandler != null) {
               deniedHandler = null;
          }
          rationaleHandler = new PermissionRationaleHandler();
          // The first action is the granted path: every permission was allowed, so any pending
          // denied handler is dropped and the callback hears onCanceled.
          request(context, rationaleHandler, new Action() {
                       @Override
                       public void onAction(List<String> deniedPermissions) {
                            if (callback != null && getDeniedHandler() != null) {
                                 setDeniedHandler(null);
                            }
                            if (callback != null) {
                                 callback.onCanceled();
                            }
                       }
                  }, new Action() {
                       // Gets the refused permissions, or all of them when the rationale was
                       // cancelled, and rechecks each against the live state.
                       @Override
                       public void onAction(List<String> deniedPermissions) {
                            // Stays false for an empty list, so nothing is reported then.
                            boolean isOK = false;
                            for (String permission : deniedPermissions) {
                                 int status = checkPermission(context, permission);
                                 // The first permission still missing decides the outcome, and the
                                 // break below stops the loop there.
                                 if (status != PERMISSION_GRANTED) {
                                      // The count reaches 3 on the third failed check; only then,
                                      // and only if hasAlwaysDeniedPermission also holds, is the
                                      // dialog shown and the count reset.
                                      incrementRequestCount();
                                      // after repeated denials, point the user to the settings screen
                                      if (getRequestCount() > 2
                                              && hasAlwaysDeniedPermission(context, deniedPermissions)) {
                                           // Example: counts 1 and 2 report onDenied; at 3, with a
                                           // permission the system no longer explains, the count
                                           // returns to 0 and the settings dialog takes the place
                                           // of onDenied. If that second test fails, the count
                                           // stays above 2, so every later failure tries it again.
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
                            // Reached when every permission in the list now checks as granted; the
                            // callback then gets onDenied with PERMISSION_GRANTED rather than
                            // onGranted.
                            if (isOK) {
                                 if (getDeniedHandler() != null) {
                                      setDeniedHandler(null);
                                 }    
                                 if (callback != null) {
                                      callback.onDenied(PERMISSION_GRANTED);
                                 }    
                            }
                       }
                  }, _permissions);
     }

     /**
      * The system's request flow: the rationale first when the system asks for one, then the
      * system dialog through the activity's result registry; granted calls granted with all the
      * permissions, else denied with the ones refused.
      */
     public static void request(final Context context, Rationale rationale, final Action granted, final Action denied, final String... permissions) {
          // A one-element array lets the lambda reach the launcher it is being registered as; a
          // plain local would not yet be assigned, so the lambda could not capture it.
          final ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
          // The post-increment gives keys permissions#0, permissions#1 and so on; a launcher
          // registered on the registry directly is not tied to a lifecycle, so the callback and
          // cancel unregister it by hand.
          launcher[0] = ((ComponentActivity) context).getActivityResultRegistry().register("permissions#" + requestKeys++,
                  new ActivityResultContracts.RequestMultiplePermissions(), (Map<String, Boolean> result) -> {
                       // Unregistered first, so the key is freed before the actions run, and they
                       // may start another request.
                       launcher[0].unregister();
                       List<String> refused = new ArrayList<>();
                       for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                            if (!entry.getValue()) {
                                 refused.add(entry.getKey());
                            }
                       }
                       // An empty result map also lands here and takes the granted path with the
                       // full list.
                       if (refused.isEmpty()) {
                            granted.onAction(Arrays.asList(permissions));
                       } else {
                            denied.onAction(refused);
                       }
                  });
          // Only permissions the system says need explaining go to the rationale; if none do, the
          // system dialog launches at once.
          List<String> explain = new ArrayList<>();
          for (String permission : permissions) {
               if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)) {
                    explain.add(permission);
               }
          }
          if (explain.isEmpty()) {
               launcher[0].launch(permissions);
               return;
          }
          // The launcher stays registered until execute launches it or cancel unregisters it.
          rationale.showRationale(context, explain, new RequestExecutor() {
               @Override
               public void execute() {
                    launcher[0].launch(permissions);
               }

               @Override
               public void cancel() {
                    launcher[0].unregister();
                    denied.onAction(Arrays.asList(permissions));
               }
          });
     }

     /** True when the system no longer shows its dialog for one of the permissions. */
     public static boolean hasAlwaysDeniedPermission(Context context, List<String> permissions) {
          // shouldShowRequestPermissionRationale is also false for a permission never asked, so a
          // fresh permission makes this true as well.
          for (String permission : permissions) {
               if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)) {
                    return true;
               }
          }
          return false;
     }

     /** The system's label of each permission, e.g. for the dialogs' lists. */
     public static List<String> transformText(Context context, List<String> permissions) {
          // Falls back to the raw name for a permission the package manager does not know; the
          // output keeps the input's order and size.
          PackageManager pm = context.getPackageManager();
          List<String> names = new ArrayList<>();
          for (String permission : permissions) {
               try {
                    names.add(pm.getPermissionInfo(permission, 0).loadLabel(pm).toString());
               } catch (PackageManager.NameNotFoundException e) {
                    names.add(permission);
               }
          }
          return names;
     }

     public static interface Action {
          public void onAction(List<String> permissions);
     }

     /**
      * An implementation must end by calling one of execute or cancel, or the launcher is neither
      * launched nor unregistered.
      */
     public static interface Rationale {
          public void showRationale(Context context, List<String> permissions, RequestExecutor executor);
     }

     public static interface RequestExecutor {
          public void execute();

          public void cancel();
     }

     /**
      * onDenied gets PERMISSION_DENIED for a refusal, or PERMISSION_GRANTED when a recheck finds
      * everything granted.
      */
     public static interface PermissionCallback {
          public void onGranted();

          public void onDenied(int result);

          public void onCanceled();
     }
}
