package gov.zenvirio.dart.jaguar.editors.partition2.provider;

import gov.zenvirio.dart.jaguar.ColorProvider;

/**
 * Color provider of the source editor's code scanner. It is the plug-in's ColorProvider under the
 * name the editor code uses.
 */
public class MyColorProvider extends ColorProvider {
}
