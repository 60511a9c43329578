/*
 * Suspend lambda that looks up a package with the GET_PERMISSIONS flag and returns its
 * requested-permission names to a Flutter result through the service's handler. The lookup and the
 * reply are two separate try blocks, so a failed lookup is reported through NotFoundPoster rather
 * than as an error. Only failures after the lookup become ERR_PERMS errors. The body runs once
 * without suspending, and both exits return the same Unit.
 */
package app.packages;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import kotlin.jvm.functions.Function2;

import java.util.List;

import io.flutter.plugin.common.MethodChannel;

import kotlinx.coroutines.CoroutineScope;

import kotlin.Unit;

import kotlin.collections.ArraysKt;

import kotlin.coroutines.Continuation;

import kotlin.ResultKt;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.internal.Intrinsics;

public final class RequestedPermissionsCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String packageName;
    public final PackageService service;
    public final MethodChannel.Result result;

    public RequestedPermissionsCoroutine(PackageService packageService, String packageName, MethodChannel.Result callback, Continuation continuation) {
        super(2, continuation);
        this.service = packageService;
        this.packageName = packageName;
        this.result = callback;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new RequestedPermissionsCoroutine(this.service, this.packageName, this.result, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((RequestedPermissionsCoroutine) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object resumeResult) {
        // Unit is cached because the method has two return points.
        Unit unit = Unit.INSTANCE;
        MethodChannel.Result callback = this.result;
        Handler handler = this.service.handler;
        // A failed resume value is rethrown before the package manager is touched.
        ResultKt.throwOnFailure(resumeResult);
        PackageInfo packageInfo;
        try {
            // API 33 and above need the PackageInfoFlags overload,
            // while older releases take the plain int flag.
            packageInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? this.service.getPackageManager().getPackageInfo(this.packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS)) : this.service.getPackageManager().getPackageInfo(this.packageName, PackageManager.GET_PERMISSIONS);
            // A null PackageInfo throws here and lands in the catch below, so it is handled the
            // same way as an unknown package.
            Intrinsics.checkNotNull(packageInfo);
        } catch (Exception e) {
            // Package lookup failed
            try {
                // Every lookup exception is reported through NotFoundPoster with kind 7 instead of
                // through ErrorPoster.
                handler.post(new NotFoundPoster(7, callback));
            } catch (Exception postError) {
                // This runs only if posting the not-found reply itself throws.
                handler.post(new ErrorPoster(callback, postError, 2));
            }
            return unit;
        }
        try {
            String[] requestedPermissions = packageInfo.requestedPermissions;
            // A null permission array is passed on as null, not as an empty list.
            List asList = requestedPermissions != null ? ArraysKt.asList(requestedPermissions) : null;
            handler.post(new ResultPoster(4, callback, asList));
        } catch (Exception e) {
            // Kind 2 makes ErrorPoster reply with ERR_PERMS.
            handler.post(new ErrorPoster(callback, e, 2));
        }
        return unit;
    }
}
