package gardevex;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * A request holding only the parameters given, for code that reads a form.
 */
public class Requests
{
  /**
   * Arguments alternate name and value; an odd count throws ArrayIndexOutOfBoundsException, a
   * repeated name keeps the last value, and a null name or value makes Hashtable throw
   * NullPointerException.
   */
  public static HttpServletRequest of(String... namesAndValues)
  {
    final Map<String, String> params = new Hashtable<String, String>();
    for (int i = 0; i < namesAndValues.length; i += 2)
      params.put(namesAndValues[i], namesAndValues[i + 1]);
    return (HttpServletRequest) Proxy.newProxyInstance(Requests.class.getClassLoader(),
      new Class[] { HttpServletRequest.class }, (proxy, method, args) -> {
        switch (method.getName())
        {
          case "getParameter": return params.get(args[0]);
          // Each parameter has one value, so it is wrapped in a one-element array, and an absent
          // name gives null.
          case "getParameterValues": return params.containsKey(args[0]) ? new String[] { params.get(args[0]) } : null;
          case "getParameterNames": return Collections.enumeration(params.keySet());
          // Any other request method throws, naming the method called.
          default: throw new UnsupportedOperationException(method.getName());
        }
      });
  }
}
