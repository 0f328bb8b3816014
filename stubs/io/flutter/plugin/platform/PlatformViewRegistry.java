// Stand-in for the Flutter embedding, which no registry here serves.
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
}
