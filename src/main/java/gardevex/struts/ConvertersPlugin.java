/*
 * Registers BeanUtils converters for Money, String and Integer when the Struts module starts, so
 * form population and property copying can build Money from strings or numbers and turn Money or
 * DatabaseIdBean values back into strings or integers. The String and Integer converters wrap
 * whatever converter was registered for their type before them and hand every other input to it.
 */
package gardevex.struts;

import javax.servlet.ServletException;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.Converter;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.action.PlugIn;
import org.apache.struts.config.ModuleConfig;

import gardevex.Money;
import gardevex.bean.DatabaseIdBean;

public class ConvertersPlugin implements PlugIn {

    public void init(ActionServlet servlet, ModuleConfig config) throws ServletException {
        // Each argument is built before its register call runs, so a converter's lookup field
        // still sees the earlier converter for that type.
        ConvertUtils.register(new MoneyConverter(),   Money.class);
        ConvertUtils.register(new StringConverter(),  String.class);
        ConvertUtils.register(new IntegerConverter(), Integer.class);
    }

    public void destroy() {
    }

    class MoneyConverter implements Converter {
        @Override
        public Object convert(Class aClass, Object o) {
            // Double and Integer are tested before the general Number case so each reaches its own
            // Money constructor overload, and a Money passes through unchanged.
            if(o == null)               return null;
            else if(o instanceof String)return new Money((String) o);
            else if(o instanceof Double)return new Money((Double) o);
            else if(o instanceof Integer)return new Money((Integer) o);
            else if(o instanceof Number)return new Money((Number) o);
            else if(o instanceof Money) return o;
            else                        throw new ConversionException("Cannot assign value of type " + o.getClass().getName() + " to type " + aClass.getName());
        }
    }

    class StringConverter implements Converter {

        /**
         * This initializer runs when the object is built inside init, before it replaces the
         * String converter, so it holds the earlier one.
         */
        Converter oldStringConverter = ConvertUtils.lookup(String.class);

        @Override
        public Object convert(Class aClass, Object o) {
            // A Money is rendered with toString(false), and every other value, null included, goes
            // to the earlier converter.
            if(o instanceof Money) return ((Money)o).toString(false);
            else return oldStringConverter.convert(aClass, o);
        }
    }
    class IntegerConverter implements Converter {
        Converter oldIntegerConverter = ConvertUtils.lookup(Integer.class);

        @Override
        public Object convert(Class aClass, Object o) {
            // A Money becomes its cent amount and a DatabaseIdBean its id, and anything else goes
            // to the earlier Integer converter.
            if(o instanceof Money) return ((Money)o).getCents();
            else if(o instanceof DatabaseIdBean) return ((DatabaseIdBean)o).getId();
            else return oldIntegerConverter.convert(aClass, o);
        }
    }
}
