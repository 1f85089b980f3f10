/*
 * Hook that receives a GL object and returns one to use instead.
 */
package com.stealthcopter.nexusshared;

import javax.microedition.khronos.opengles.GL;

 interface GLWrapper {
	GL wrap(GL gl);
}
