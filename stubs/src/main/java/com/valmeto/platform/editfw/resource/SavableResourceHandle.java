// Stand-in for the handle of a resource that could be saved; here it is only held in memory.
package com.valmeto.platform.editfw.resource;

public class SavableResourceHandle extends ResourceHandle {
}
