/*
 * Joins the HandlerBase and Lifecycle contracts into one type, adding no members of its own.
 */
package app.compose;

import lifecycle.Lifecycle;

public interface CombinedHandler extends HandlerBase, Lifecycle {

}
