/*
 * Suspend lambda that reads one package's map from PackageService and hands it, or the failure, to
 * a Flutter result by posting to the service's handler. create copies the captured arguments into
 * a fresh instance bound to a new continuation, and invoke runs that instance straight through.
 * invokeSuspend never suspends, so the read happens on whatever dispatcher launched the coroutine.
 */
package app.packages;

import android.os.Handler;

import kotlin.jvm.functions.Function2;

import java.util.Map;

import io.flutter.plugin.common.MethodChannel;

import kotlinx.coroutines.CoroutineScope;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.ResultKt;

import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class FetchMapCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String packageName;
    public final PackageService service;
    public final boolean includeSignatures;
    public final MethodChannel.Result result;

    public FetchMapCoroutine(PackageService packageService, String packageName, boolean includeSignatures, MethodChannel.Result callback, Continuation continuation) {
        // Arity 2 matches the (scope, continuation) shape of Function2.
        super(2, continuation);
        this.service = packageService;
        this.packageName = packageName;
        this.includeSignatures = includeSignatures;
        this.result = callback;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // The value argument is ignored; every launch gets its own copy of the captured state.
        return new FetchMapCoroutine(this.service, this.packageName, this.includeSignatures, this.result, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((FetchMapCoroutine) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object resumeResult) {
        MethodChannel.Result callback = this.result;
        Handler handler = this.service.handler;
        // If the coroutine resumed with a failure, this rethrows it before any read or post
        // happens.
        ResultKt.throwOnFailure(resumeResult);
        try {
            // Any exception from the read, including the flag not being supported, ends in
            // ErrorPoster kind 1, which replies ERR_GET with the exception's message.
            Map readMap = this.service.readMap(this.packageName, this.includeSignatures);
            handler.post(new ResultPoster(3, callback, readMap));
        } catch (Exception e) {
            handler.post(new ErrorPoster(callback, e, 1));
        }
        return Unit.INSTANCE;
    }
}
