// Stand-in for the Flutter embedding (the engine is a host program that cannot be had here): see README.
package io.flutter.plugin.common;

/** Arguments already travel as the codec's types (Integer or Long, String, List, Map), so it only names the codec. */
public class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
