// Stand-in for the rtalk framework's BaseModel (the maker's code is not here): the base of a model, holding
// the portal that runs it.
package rtalk.models;

import rtalk.portal.RtalkAppPortal;

public abstract class BaseModel implements ModelInterface {
	protected RtalkAppPortal _portal;
}
