// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.api.actions.context;

/**
 * Holds action contexts (a view and its panels), one of which is current at a time; the children are
 * told through IActionContext.willLoseCurrent/didGainCurrent.
 */
public interface IActionContextParent
{
}
