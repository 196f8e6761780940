/**
 * Counts what happens in play: lives lost, games over, bonuses picked up, floors broken and hits.
 */
class GameStats
{
  /**
   * Each count starts at zero and only ever rises, by one a call.
   */
  int deaths;
  int gamesOver;
  int pickups;
  int kills;
  int hits;
  
  void recordDeath()
  {
    deaths++;
  }
  
  void recordGameOver()
  {
    gamesOver++;
  }
  
  void recordPickup()
  {
    pickups++;
  }
  
  void recordKill()
  {
    kills++;
  }
  
  void recordHit()
  {
    hits++;
  }
}
