/*
 * Subclasses supply an interval, a type and doInspection, reporting infractions through
 * inspectorListener.
 */
package io.bradetra.test.inspectors

import android.content.Context

abstract class BaseInspector(val inspectorListener: InspectorListener){
    abstract val inspectionInterval: Long
    abstract val inspectorType: InspectorType


    abstract fun doInspection(context: Context)
}
