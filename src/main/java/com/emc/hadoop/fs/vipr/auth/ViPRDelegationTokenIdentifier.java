/*
 * Token identifier for the file system's delegation tokens, holding an owner name and an
 * expiration value. It is serialized as a Text followed by a variable-length long, and readFields
 * reads them in the same order write emits them. The no-arg constructor lets an empty instance be
 * created and then filled by readFields.
 */
package com.emc.hadoop.fs.vipr.auth;

import com.emc.vipr.hdfs.util.Validate;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableUtils;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.TokenIdentifier;

public final class ViPRDelegationTokenIdentifier extends TokenIdentifier {
  public static final Text VIPRFS_DELEGATION_KIND = new Text("VIPRFS_DELEGATION_TOKEN");
  private Text _owner;
  private long _expiration;

  public ViPRDelegationTokenIdentifier(){
    // Expiration 1 passes the positivity check in the two-argument constructor; readFields
    // overwrites it.
    this(new Text(), 1L);
  }   
  
  public ViPRDelegationTokenIdentifier(Text owner, long expiration){
    Validate.isPositive(expiration, "expiration");
    _owner = owner;
    _expiration = expiration;
  }
  
  public long expiration() {
    return _expiration;
  }
  
  public UserGroupInformation getUser() {
    UserGroupInformation owner = UserGroupInformation.createRemoteUser(_owner.toString());
    // The owner becomes a remote user marked as authenticated by TOKEN.
    owner.setAuthenticationMethod(UserGroupInformation.AuthenticationMethod.TOKEN);
    return owner;
  }
  
  public Text getKind() {
    return VIPRFS_DELEGATION_KIND;
  }
  
  @Override
  public String toString() {
    return getKind() + " token for " + getUser().getShortUserName();
  }
  
  public void write(DataOutput out) throws IOException {
    _owner.write(out);
    WritableUtils.writeVLong(out, _expiration);
  }

  public void readFields(DataInput in) throws IOException {
    // An owner longer than 1024*1024 bytes is rejected while reading.
    _owner.readFields(in, 1024 * 1024);
    _expiration = WritableUtils.readVLong(in);
  }
}
