package egr.eai.fw;

/**
 *  Sessionサービスインターフェース
 *
 *  <p>
 *      Sessionから提供されるservice用のtag interface
 *  </p>
 */
public interface IService
{
}
