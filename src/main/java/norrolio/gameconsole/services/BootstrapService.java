package norrolio.gameconsole.services;

import java.io.IOException;

/*
* Maintains a set of bootstrap tasks.
* */
public interface BootstrapService {
  
  void addBootstrapper(Bootstrapper bootstrapper);
  
  boolean isBootstrapped();
  
  /**
   * Runs the registered bootstrappers within maxRunTimeMillis and may throw IOException.
   */
  void bootstrap(long maxRunTimeMillis) throws IOException;
}
