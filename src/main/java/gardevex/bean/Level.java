package gardevex.bean;

import java.util.Hashtable;
import java.util.Map;

/**
 * This class corresponds to a single level of a nested load.
 * It keeps track of the beans of that level by primary key, together
 * with the setter and field used at that level, for {@link NestedQuery}.
 */
class Level
{
    private Class<? extends DatabaseBean> _class;
    private String _setter;
    private String _field;
    private Map<Integer, DatabaseBean> _beans;

    public Level(Class<? extends DatabaseBean> c, String setter, String field)
    {
        _class = c;
        _field = field;
        _setter = setter;
        _beans = new Hashtable<>();
    }

    public Class<? extends DatabaseBean> getType()
    {
        return _class;
    }
    public String getSetter()
    {
        return _setter;
    }
    public String getField()
    {
        return _field;
    }

    public void addBean(DatabaseBean bean)
    {
        final String pkField = bean.getPrimaryKey().get(0);
        final int id = ((Number)bean.getWithGetter(pkField)).intValue();
        _beans.put(Integer.valueOf(id), bean);
    }

    public DatabaseBean getBean(int id)
    {
        return _beans.get(Integer.valueOf(id));
    }
}
