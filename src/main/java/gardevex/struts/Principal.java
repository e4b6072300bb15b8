package gardevex.struts;

/**
 * Marker interface.
 */
public interface Principal
{

}
