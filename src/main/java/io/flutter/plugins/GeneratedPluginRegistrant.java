/*
 * Adds PackageService to the engine's plugin registry, which then calls its onAttachedToEngine
 * with the engine's binding.
 */
package io.flutter.plugins;

import app.packages.PackageService;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * The app's plug-in registrant, as Flutter's tool writes one for every app: the engine calls it
 * when it is created.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new PackageService());
    }
}
