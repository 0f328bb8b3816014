// Stand-in for the Flutter embedding, which no registry here serves: the app embeds no platform
// views.
package io.flutter.plugin.platform;

public class PlatformViewsController {
    private final PlatformViewRegistry registry = new PlatformViewRegistry() {
    };

    public PlatformViewRegistry getRegistry() {
        return registry;
    }
}
