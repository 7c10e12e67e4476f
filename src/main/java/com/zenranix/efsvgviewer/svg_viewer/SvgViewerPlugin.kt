/*
 * Registers the SVG viewer factory under the view type "svg_viewer", the name Dart code uses to
 * embed this view.
 */
package com.zenranix.efsvgviewer.svg_viewer

import io.flutter.plugin.common.PluginRegistry

class SvgViewerPlugin {

  companion object {
    @JvmStatic
    fun registerWith(registrar : PluginRegistry.Registrar) {
      registrar.platformViewRegistry().registerViewFactory("svg_viewer", SvgViewerFactory(registrar))
    }
  }

}
