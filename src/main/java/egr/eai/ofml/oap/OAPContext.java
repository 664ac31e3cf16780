/*
 * Cloneable context handed to OAPManager queries: object ids and arbitrary values stored under
 * string keys, plus the current self object, interactor id and a DPR value.
 */
package egr.eai.ofml.oap;

import java.util.Map;

public interface OAPContext extends Cloneable
{
    OAPContext clone();
    Map<String,String> getObjectMap();
    Map<String,Object> getValueMap();
    void setObject(String key, String objectId);
    String getObject(String key);
    void setValue(String key, Object value);
    Object getValue(String key);
    String getSelf();
    void setSelf(String object);
    String getInteractor();
    void setInteractor(String interactorId);
    float getDPR();
    void setDPR(float dpr);
}
