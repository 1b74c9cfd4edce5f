/*
 * Measures TCP connect latency from the device's validated non-VPN network to each configured
 * server and reports per-server states to a listener on the main thread. start extracts the
 * targets and registers a network callback, then schedule picks a network, reuses results younger
 * than TTL and queues probe work per target. Each probe resolves the host on that network and
 * connects within a deadline, then writes the cache, and a queued publish step notifies the
 * listener. Targets, cache, open sockets, DNS signals and the chosen network are shared under
 * lock. Results are kept only while the generation and network handle captured at schedule time
 * remain current.
 */
package com.soltatro.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DnsResolver;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public final class LocationLatency implements AutoCloseable{
  /**
   * TTL (60 s) is both the freshness window for cached results and the period of automatic
   * refresh. TIMEOUT (2.5 s) is one deadline shared by DNS and every connect attempt of a probe.
   */
  private static final long TTL=60000,TIMEOUT=2500;
  public enum State{IDLE,CHECKING,OK,NO_RESPONSE,UNAVAILABLE}
  /**
   * milliseconds stays -1 for every state except OK.
   */
  public static final class Result{public final String id;public final State state;public final int milliseconds;public final int port;public final long measuredAtElapsedMillis;final long generation;final long networkHandle;Result(String id,State s,int ms,int port,long at,long generation,long networkHandle){this.id=id;state=s;milliseconds=ms;this.port=port;measuredAtElapsedMillis=at;this.generation=generation;this.networkHandle=networkHandle;}}
  public interface Listener{void onResult(Result result);}
  static final class Target{final String id,host;final int port;Target(String i,String h,int p){id=i;host=h;port=p;}}
  /**
   * legacyDns has at most two threads and a SynchronousQueue, so a third concurrent lookup is
   * rejected with an exception that the probe reports as NO_RESPONSE. cache is the same map as
   * state.values.
   */
  private final ConnectivityManager cm;private final Handler main=new Handler(Looper.getMainLooper());private final Object lock=new Object();private final LatencyQueue queue=new LatencyQueue();private final LatencyState state=new LatencyState();private final ThreadPoolExecutor legacyDns=new ThreadPoolExecutor(0,2,30,TimeUnit.SECONDS,new SynchronousQueue<>(),threads("kaa-latency-dns"));private WeakReference<Listener> listener=new WeakReference<>(null);private ConnectivityManager.NetworkCallback observing;private Network physical;private List<Target> targets=Collections.emptyList();private final Map<String,Result> cache=state.values;private final Set<Socket> sockets=new HashSet<>();private final Set<CancellationSignal> dnsSignals=new HashSet<>();private boolean registered,started,closed;
  private final Runnable networkChanged=this::networkChanged;
  /**
   * Re-probes all targets each TTL, as long as latency checks are started and the instance is not
   * closed.
   */
  private final Runnable periodic=()->{synchronized(lock){if(!started||closed)return;}refresh();};
  public LocationLatency(Context c){cm=c.getApplicationContext().getSystemService(ConnectivityManager.class);}
  private static ThreadFactory threads(String name){return r->{Thread t=new Thread(r,name);t.setDaemon(true);return t;};}
  public void start(List<JSONObject> configs,Listener l){start(configs,l,false);}
  /**
   * Targets are extracted outside the lock. A changed target list cancels in-flight work before it
   * replaces the old list, and replace forces new probes even for fresh results.
   */
  public void start(List<JSONObject> configs,Listener l,boolean replace){List<Target>next=extract(configs);synchronized(lock){if(closed)return;listener=new WeakReference<>(l);if(!sameTargets(targets,next))cancelLocked();targets=next;started=true;registerLocked();}schedule(replace);}
  public void refresh(){schedule(true);}
  public void refresh(List<JSONObject>configs,Listener l){start(configs,l,true);}
  public boolean pending(){synchronized(lock){return queue.pending();}}
  public boolean active(){synchronized(lock){return started&&!closed;}}
  /**
   * Reports UNAVAILABLE whenever the last chosen network is no longer valid, and IDLE for a target
   * with nothing cached.
   */
  public Result snapshot(String configId){synchronized(lock){if(!valid(physical))return result(configId,State.UNAVAILABLE,-1,0,0);Result found=cache.get(key(configId));return found==null?result(configId,State.IDLE,-1,0,0):found;}}
  public void stop(){synchronized(lock){started=false;listener.clear();cancelLocked();unregisterLocked();main.removeCallbacks(periodic);main.removeCallbacks(networkChanged);}}
  public void cancel(){stop();}
  /**
   * The inner stop call re-enters the same monitor. The queue and the DNS pool are shut down after
   * the lock is released, and a closed instance ignores later start calls.
   */
  @Override public void close(){synchronized(lock){if(closed)return;stop();closed=true;cache.clear();targets=Collections.emptyList();}queue.close();legacyDns.shutdownNow();}
  /**
   * Each network event reposts networkChanged 150 ms later, so a burst of events leads to one
   * reschedule. If registration throws, registered stays false and the next start tries again.
   */
  private void registerLocked(){if(registered)return;observing=new ConnectivityManager.NetworkCallback(){private void changed(){main.removeCallbacks(networkChanged);main.postDelayed(networkChanged,150);}@Override public void onAvailable(Network n){changed();}@Override public void onLost(Network n){changed();}@Override public void onCapabilitiesChanged(Network n,NetworkCapabilities c){changed();}@Override public void onLinkPropertiesChanged(Network n,LinkProperties p){changed();}@Override public void onBlockedStatusChanged(Network n,boolean blocked){changed();}};try{NetworkRequest request=new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build();cm.registerNetworkCallback(request,observing,main);registered=true;}catch(RuntimeException e){observing=null;}}
  private void unregisterLocked(){if(observing!=null){try{cm.unregisterNetworkCallback(observing);}catch(RuntimeException ignored){}observing=null;}registered=false;}
  private boolean valid(Network network){if(network==null||cm==null)return false;NetworkCapabilities c=cm.getNetworkCapabilities(network);return c!=null&&c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)&&c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)&&c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);}
  /**
   * Prefers the network tracked by the service, then the active one, then the best valid network
   * ranked ethernet 3, Wi-Fi 2, cellular 1, other 0, with the current physical network flagged. It
   * returns null when no candidate is selected.
   */
  private Network choose(){Network tracked=SoltaTroService.physicalNetworkSnapshot();if(valid(tracked))return tracked;Network active=cm.getActiveNetwork();if(valid(active))return active;List<PhysicalNetworkSelection.Candidate>candidates=new ArrayList<>();Map<String,Network>networks=new HashMap<>();for(Network n:cm.getAllNetworks()){if(!valid(n))continue;NetworkCapabilities c=cm.getNetworkCapabilities(n);int priority=c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)?3:c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)?2:c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)?1:0;String id=Long.toString(n.getNetworkHandle());networks.put(id,n);candidates.add(new PhysicalNetworkSelection.Candidate(id,true,false,priority,n.equals(physical)));}return networks.get(PhysicalNetworkSelection.choose(candidates));}
  /**
   * Interface, addresses, DNS servers and routes are compared as one list, so a change in any of
   * them counts as a new link even on the same network handle.
   */
  private static Object linkFingerprint(LinkProperties p){if(p==null)return null;return Arrays.asList(p.getInterfaceName(),new ArrayList<>(p.getLinkAddresses()),new ArrayList<>(p.getDnsServers()),new ArrayList<>(p.getRoutes()));}
  private void networkChanged(){synchronized(lock){if(!started||closed)return;}schedule(false);}
  /**
   * A new network or link cancels all work first. For each target, a missing network or host gives
   * UNAVAILABLE. A forced or stale target becomes CHECKING and is queued unless its key is already
   * queued, and a queue refusal gives UNAVAILABLE. Otherwise the fresh cached result is
   * re-emitted. Events are sent only after the lock is released, and the periodic refresh is
   * rearmed on every call.
   */
  private void schedule(boolean replace){List<Result>events=new ArrayList<>();synchronized(lock){if(!started||closed)return;Network current=choose();LinkProperties properties=current==null?null:cm.getLinkProperties(current);long handle=current==null?-1:current.getNetworkHandle();if(this.state.changed(handle,linkFingerprint(properties))){cancelLocked();physical=current;this.state.network(handle,linkFingerprint(properties));}if(replace)cancelLocked();long generation=this.state.generation,now=SystemClock.elapsedRealtime();for(Target target:targets){String key=key(target.id);Result fresh=this.state.fresh(target.id,now,TTL);if(current==null||target.host==null){Result unavailable=result(target.id,State.UNAVAILABLE,-1,target.port,now);cache.put(key,unavailable);events.add(unavailable);}else if(replace||fresh==null){if(this.queue.contains(key))continue;Result checking=result(target.id,State.CHECKING,-1,target.port,now);cache.put(key,checking);events.add(checking);Runnable work=()->probe(target,current,handle,generation,key);Runnable publish=()->{synchronized(lock){if(!current(generation,current,handle))return;Result done=cache.get(key);if(done!=null&&done.state!=State.CHECKING)notifyResult(done);}};if(!this.queue.submit(key,work,publish)){Result unavailable=result(target.id,State.UNAVAILABLE,-1,target.port,now);cache.put(key,unavailable);events.add(unavailable);}}else events.add(fresh);}main.removeCallbacks(periodic);main.postDelayed(periodic,TTL);}for(Result event:events)notifyResult(event);}
  /**
   * Closing the sockets interrupts blocked connects and the DNS signals abort pending queries.
   * Dropping CHECKING entries makes snapshot report IDLE instead of a check that will never
   * finish.
   */
  private void cancelLocked(){this.state.cancel();this.queue.cancel();for(Socket socket:sockets){try{socket.close();}catch(Exception ignored){}}sockets.clear();for(CancellationSignal signal:dnsSignals)signal.cancel();dnsSignals.clear();cache.entrySet().removeIf(entry->entry.getValue().state==State.CHECKING);}
  private String key(String id){return this.state.key(id);}
  private Result result(String id,State s,int ms,int port,long at){return this.state.result(id,s,ms,port,at);}
  /**
   * Runs on the main thread and rechecks started, closed and state.accept there. The listener is
   * called after the lock is released and is skipped if it has been garbage-collected.
   */
  private void notifyResult(Result result){main.post(()->{Listener l;synchronized(lock){if(!started||closed||!this.state.accept(result))return;l=listener.get();}if(l!=null)l.onResult(result);});}
  private boolean current(long generation,Network n,long networkHandle){synchronized(lock){return started&&!closed&&this.state.current(generation,networkHandle)&&Objects.equals(physical,n)&&valid(n);}}
  /**
   * Addresses are tried in order until one connects, and all of them share the deadline. For
   * example, if DNS took 900 ms, the connects have 1600 ms left. Any failure leaves NO_RESPONSE.
   * The latency is at least 1 ms. Each socket is registered so cancelLocked can close it, and a
   * stale probe returns without writing the cache.
   */
  private void probe(Target t,Network n,long networkHandle,long generation,String key){State state=State.NO_RESPONSE;int ms=-1;long deadline=SystemClock.elapsedRealtime()+TIMEOUT;try{InetAddress[]addresses=resolve(n,t.host,deadline,generation,networkHandle);for(InetAddress address:addresses){if(!current(generation,n,networkHandle))return;long now=SystemClock.elapsedRealtime();int remaining=(int)(deadline-now);if(remaining<=0)break;try(Socket socket=new Socket()){synchronized(lock){if(!current(generation,n,networkHandle))return;sockets.add(socket);}try{n.bindSocket(socket);long start=SystemClock.elapsedRealtimeNanos();socket.connect(new InetSocketAddress(address,t.port),remaining);ms=(int)Math.max(1,(SystemClock.elapsedRealtimeNanos()-start)/1_000_000L);state=State.OK;}finally{synchronized(lock){sockets.remove(socket);}}break;}catch(Exception ignored){}}}catch(Exception ignored){}synchronized(lock){if(current(generation,n,networkHandle)){Result value=result(t.id,state,ms,t.port,SystemClock.elapsedRealtime());cache.put(key,value);}}}
  /**
   * IPv4 and IPv6 literals skip DNS, with brackets stripped from IPv6. On Android 10 and later the
   * query goes through DnsResolver on the given network without storing the answer in the cache,
   * and its callback runs on the main thread while this thread waits up to the remaining time. An
   * empty answer or a nonzero code counts as an unknown host. Older versions resolve through the
   * network's getAllByName on the pool. Either way, the pending lookup is cancelled once the wait
   * ends.
   */
  private InetAddress[] resolve(Network n,String host,long deadline,long generation,long networkHandle)throws Exception{String literal=host.startsWith("[")&&host.endsWith("]")?host.substring(1,host.length()-1):host;if(literal.indexOf(':')>=0||literal.matches("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}"))return new InetAddress[]{InetAddress.getByName(literal)};int remaining=(int)(deadline-SystemClock.elapsedRealtime());if(remaining<=0)throw new TimeoutException();if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){CompletableFuture<InetAddress[]>answer=new CompletableFuture<>();CancellationSignal signal=new CancellationSignal();synchronized(lock){if(!current(generation,n,networkHandle))throw new CancellationException();dnsSignals.add(signal);}try{DnsResolver resolver=DnsResolver.getInstance();Executor executor=r->main.post(r);DnsResolver.Callback<List<InetAddress>>callback=new DnsResolver.Callback<List<InetAddress>>(){@Override public void onAnswer(List<InetAddress> value,int code){if(code==0&&!value.isEmpty())answer.complete(value.toArray(new InetAddress[0]));else answer.completeExceptionally(new UnknownHostException());}@Override public void onError(DnsResolver.DnsException e){answer.completeExceptionally(new UnknownHostException());}};resolver.query(n,host,DnsResolver.FLAG_NO_CACHE_STORE,executor,signal,callback);return answer.get(remaining,TimeUnit.MILLISECONDS);}finally{signal.cancel();synchronized(lock){dnsSignals.remove(signal);}}}Future<InetAddress[]> fallback=legacyDns.submit(()->n.getAllByName(host));try{return fallback.get(remaining,TimeUnit.MILLISECONDS);}finally{fallback.cancel(true);}}
  /**
   * The comparison depends on order, so the same targets in a different order count as changed.
   */
  private static boolean sameTargets(List<Target>a,List<Target>b){if(a.size()!=b.size())return false;for(int i=0;i<a.size();i++)if(!a.get(i).id.equals(b.get(i).id)||!Objects.equals(a.get(i).host,b.get(i).host)||a.get(i).port!=b.get(i).port)return false;return true;}
  /**
   * Skips null configs, retired types and duplicate ids, and stops adding once there are 256
   * targets. vless uses server and server_port (default 443), and hysteria2 uses server with port
   * 443. Other types, hosts over 253 characters, hosts containing "@" or "/", and ports outside 1
   * to 65535 keep a null host, which schedule reports as UNAVAILABLE.
   */
  static List<Target> extract(List<JSONObject> configs){if(configs==null)return Collections.emptyList();List<Target>values=new ArrayList<>();Set<String>ids=new HashSet<>();for(JSONObject config:configs){if(config==null||Configs.retired(config.optString("type"))||values.size()>=256)continue;String id=Configs.id(config);if(!ids.add(id))continue;String host=null;int port=0;try{String type=config.optString("type");if(type.equals("vless")){host=config.getString("server");port=config.optInt("server_port",443);}else if(type.equals("hysteria2")){host=config.getString("server");port=443;}if(host!=null&&(host.length()>253||host.contains("@")||host.contains("/")||port<1||port>65535))host=null;}catch(Exception ignored){}values.add(new Target(id,host,port));}return Collections.unmodifiableList(values);}
}
