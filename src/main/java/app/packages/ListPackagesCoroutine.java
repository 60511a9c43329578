/*
 * Suspend lambda that asks PackageService for the installed-package list, filtered by three flags,
 * and delivers the list or the error to a Flutter result. The result is delivered by posting to
 * the service's handler. It follows the same create/invoke pattern as the other package
 * coroutines, and its body runs once without suspending.
 */
package app.packages;

import android.os.Handler;

import kotlin.jvm.functions.Function2;

import java.util.ArrayList;

import io.flutter.plugin.common.MethodChannel;

import kotlinx.coroutines.CoroutineScope;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.ResultKt;

import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class ListPackagesCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final PackageService service;
    public final boolean includeSystem;
    public final boolean includeDisabled;
    public final boolean includeMeta;
    public final MethodChannel.Result result;

    public ListPackagesCoroutine(PackageService packageService, boolean includeSystem, boolean includeDisabled, boolean includeMeta, MethodChannel.Result callback, Continuation continuation) {
        super(2, continuation);
        this.service = packageService;
        this.includeSystem = includeSystem;
        this.includeDisabled = includeDisabled;
        this.includeMeta = includeMeta;
        this.result = callback;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // create drops the value argument and rebuilds the lambda from the captured flags so each
        // launch holds independent state.
        return new ListPackagesCoroutine(this.service, this.includeSystem, this.includeDisabled, this.includeMeta, this.result, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((ListPackagesCoroutine) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object resumeResult) {
        MethodChannel.Result callback = this.result;
        Handler handler = this.service.handler;
        // A failed resume value is rethrown here, so neither a result nor an error is posted in
        // that case.
        ResultKt.throwOnFailure(resumeResult);
        try {
            // The static listPackages takes the service explicitly, followed by the system,
            // disabled and meta flags in that order.
            ArrayList listPackages = PackageService.listPackages(this.service, this.includeSystem, this.includeDisabled, this.includeMeta);
            handler.post(new ResultPoster(2, callback, listPackages));
        } catch (Exception e) {
            // Kind 0 makes ErrorPoster reply with the ERR_LIST code.
            handler.post(new ErrorPoster(callback, e, 0));
        }
        return Unit.INSTANCE;
    }
}
