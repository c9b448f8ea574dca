// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.core.api.view;

/**
 * A view that shows one matrix of the model.
 */
public interface QMatrixView extends QProjectedView
{
}
