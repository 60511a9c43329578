package app.packages;

import android.os.Handler;

import functions.SuspendFunction2;

import java.util.ArrayList;

import callbacks.ResultCallback;

import coroutines.CoroutineScope;

import core.Unit;

import continuations.Continuation;

import support.ResultUtils;

import coroutineimpl.BaseContinuation;

public final class ListPackagesCoroutine extends BaseContinuation implements SuspendFunction2 {
    public final PackageService service;
    public final boolean includeSystem;
    public final boolean includeDisabled;
    public final boolean includeMeta;
    public final ResultCallback result;

    public ListPackagesCoroutine(PackageService packageService, boolean z, boolean z2, boolean z3, ResultCallback callback, Continuation continuation) {
        super(2, continuation);
        this.service = packageService;
        this.includeSystem = z;
        this.includeDisabled = z2;
        this.includeMeta = z3;
        this.result = callback;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Builds a fresh copy carrying the same arguments, bound to the new continuation.
        return new ListPackagesCoroutine(this.service, this.includeSystem, this.includeDisabled, this.includeMeta, this.result, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ListPackagesCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultCallback callback = this.result;
        Handler handler = this.service.handler;
        // Rethrows if the coroutine was resumed with a failure, so no listing is attempted.
        ResultUtils.throwOnFailure(obj);
        try {
            // The listing runs on the coroutine's thread. Both the result and the error are posted
            // to the service handler, so the callback is answered on the handler's thread.
            ArrayList listPackages = PackageService.listPackages(this.service, this.includeSystem, this.includeDisabled, this.includeMeta);
            handler.post(new id.flutter.flutter_background_service.a_2(2, callback, listPackages));
        } catch (Exception e) {
            // Any exception from the listing is reported as ERR_LIST instead of escaping the
            // coroutine.
            handler.post(new ErrorPoster(callback, e, 0));
        }
        return Unit.INSTANCE;
    }
}
