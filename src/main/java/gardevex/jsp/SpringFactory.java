/*
 * Keeps one shared Spring application context, built from classpath XML files, and returns beans
 * from it by name, wrapping lookup failures in an unchecked exception.
 */
package gardevex.jsp;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class SpringFactory {

   private ApplicationContext _context;

   private static SpringFactory _singleton = new SpringFactory();

   public static SpringFactory getInstance() {
      return _singleton;
   }

   private SpringFactory() {
   }

   /**
    * Must run before getBean, and calling it again replaces the context.
    */
   public void init(String... files) {
      _context = new ClassPathXmlApplicationContext(files);
   }

   public Object getBean(String name) {
      try {
         return _context.getBean(name);
      } catch (Exception e) {
         throw new RuntimeException("Error retrieving service", e);
      }
   }
}
