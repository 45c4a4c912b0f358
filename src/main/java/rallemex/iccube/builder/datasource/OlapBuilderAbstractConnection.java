/*
 * Base connection that keeps an open flag around two subclass hooks. open runs onOpen only while
 * the flag is false and then sets it, and close clears the flag and calls onClose. assertIsOpen
 * throws a CONNECTION_CLOSED error naming the data source whenever the flag is false.
 * openForCheckConnection opens the connection and then runs a check hook that does nothing unless
 * a subclass overrides it.
 */
package rallemex.iccube.builder.datasource;

import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.def.IOlapBuilderConnection;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import org.jetbrains.annotations.Nullable;

public abstract class OlapBuilderAbstractConnection<DATASOURCE extends OlapBuilderBaseDataSource>
    implements IOlapBuilderConnection
{
  protected final DATASOURCE dataSource;
  /**
   * Starts false and is set by open after onOpen returns or by forceIsOpen; close clears it.
   */
  private boolean isOpen;

  public OlapBuilderAbstractConnection(DATASOURCE dataSource)
  {
    this.dataSource = dataSource;
    this.isOpen = false;
  }

  @Override
  public boolean isInvalid()
  {
    return false;
  }

  @Override
  public DATASOURCE getDataSource()
  {
    return dataSource;
  }

  protected void forceIsOpen()
  {
    isOpen = true;
  }

  @Override
  public final void openForCheckConnection(OlapRuntimeContext context)
      throws OlapBuilderErrorException
  {
    open(context);
    checkOnOpenConnectionEx();
  }

  protected void checkOnOpenConnectionEx()
      throws OlapBuilderErrorException
  {
    // by default do nothing
  }

  @Override
  public void open(@Nullable OlapRuntimeContext context)
      throws OlapBuilderErrorException
  {
    // A second open on an open connection skips onOpen; if onOpen throws, the flag stays false so
    // a later open tries again.
    if (!isOpen)
    {
      onOpen(context);
      isOpen = true;
    }
  }

  @Override
  public void close()
  {
    // The flag is cleared before onClose runs, so the connection reports closed even if onClose
    // throws; close does not check the flag, so onClose runs on every call.
    isOpen = false;
    onClose();
  }

  protected abstract void onOpen(OlapRuntimeContext context)
      throws OlapBuilderErrorException;

  protected abstract void onClose();

  @Override
  public boolean isClosed()
  {
    return !isOpen;
  }

  protected void assertIsOpen()
  {
    if (!isOpen)
    {
      throw new OlapBuilderErrorException(OlapBuilderErrorCode.CONNECTION_CLOSED, dataSource.getName());
    }
  }

  /**
   * Final and delegating to Object, so two connections are equal only when they are the same
   * instance.
   */
  @Override
  public final boolean equals(Object obj)
  {
    return super.equals(obj);
  }

  @Override
  public final int hashCode()
  {
    return super.hashCode();
  }
}
