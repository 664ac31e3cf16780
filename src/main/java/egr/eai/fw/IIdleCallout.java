package egr.eai.fw;

/**
 * Registered through ISession.registerIdleCallout; the return value decides whether it repeats.
 */
public interface IIdleCallout
{
    /**
     *  アイドルタイムアウト
     *
     *  @return IdleCallout 繰り返し可否
     *      <ul>
     *          <li><code>true</code>: IdleCallout 繰り返し許可</li>
     *          <li><code>false</code>: IdleCallout 繰り返さない</li>
     *      </ul>
     */
    boolean idleCallout();
}
