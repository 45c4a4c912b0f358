package rallemex.iccube.cluster.master.backup.save;

import rallemex.iccube.cluster.master.backup.restore.M_RestorePartition;

import java.util.List;

//===================================================================================================================
@FunctionalInterface
public interface M_BackupPartitionCompacter {

  //---------------------------------
  void compactPartitions(
      final String schemaName,
      final List<M_RestorePartition> partitions
  );
}
//----------------------------
//----------------------------
